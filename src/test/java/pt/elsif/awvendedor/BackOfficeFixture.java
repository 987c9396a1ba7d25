package pt.elsif.awvendedor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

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

	/** Fills frmConfig's connection fields: the service's address, the company's database and the user. */
	static void preenche(AppDriver app, String endereco, String baseDados, String utilizador) {
		app.type(R.id.conf_txtServerAddress, endereco);
		app.type(R.id.conf_txtSQLServer, "SRV1");
		app.type(R.id.conf_txtSQLDatabase, baseDados);
		app.type(R.id.conf_txtSQLLogin, "sa");
		app.type(R.id.conf_txtSQLPassword, "pw");
		app.type(R.id.conf_txtUtilizador, utilizador);
		app.type(R.id.conf_txtSQLServerLic, "LIC1");
		app.type(R.id.conf_txtSQLLoginLic, "lic");
		app.type(R.id.conf_txtSQLPasswordLic, "lpw");
	}

	/** From the welcome message: creates the company in frmConfig and goes back to the menu. */
	public AppDriver criaEmpresa(AppDriver app) {
		app.click("Ok");
		preenche(app, url(), BASE_DADOS, UTILIZADOR);
		for (String acesso : new String[] {"Faturação", "Encomendas", "Recibos", "Ficha de clientes", "2ª Vias", "Listagens", "Reembolso VOLTA"})
			app.click(acesso);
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

	/**
	 * What the licence check's success starts in a chain of the screen on top (the check itself
	 * always refuses here): the chain's VerificaDeviceReg listener, declared in the screen's method
	 * metodo, made with its enclosing listeners and the values it captured (capturados, in order),
	 * is told the device is registered.
	 */
	public AppDriver licencaAceite(AppDriver app, String metodo, Object... capturados) throws Exception {
		Activity a = app.activity();
		Class<?> c = ouvinte(a.getClass(), a.getClass(), metodo);
		if (c == null) throw new AssertionError("no licence check in " + a.getClass().getSimpleName() + "." + metodo);
		((VerificaDeviceReg.onVerifiedListener) instancia(c, a, capturados)).onVerified(true, "");
		return app.settle();
	}

	private static Class<?> ouvinte(Class<?> ecra, Class<?> dentro, String metodo) {
		for (int i = 1;; i++) {
			Class<?> c;
			try {
				c = Class.forName(dentro.getName() + "$" + i);
			} catch (ClassNotFoundException e) {
				return null;
			}
			Class<?> m = c;
			while (m.getEnclosingClass() != ecra) m = m.getEnclosingClass();
			if (VerificaDeviceReg.onVerifiedListener.class.isAssignableFrom(c) && m.getEnclosingMethod() != null
					&& m.getEnclosingMethod().getName().equals(metodo)) return c;
			Class<?> r = ouvinte(ecra, c, metodo);
			if (r != null) return r;
		}
	}

	private static Object instancia(Class<?> c, Activity a, Object... capturados) throws Exception {
		Constructor<?> k = c.getDeclaredConstructors()[0];
		k.setAccessible(true);
		Class<?>[] t = k.getParameterTypes();
		Object[] v = new Object[t.length];
		v[0] = t[0].isInstance(a) ? a : instancia(t[0], a);
		for (int i = 1; i < t.length; i++) v[i] = i - 1 < capturados.length ? capturados[i - 1] : t[i] == boolean.class ? false : null;
		return k.newInstance(v);
	}

	/**
	 * The signing keys of a registered device as GetDevK keeps them from WEG2_getPars (table NK,
	 * each part Blowfish-encrypted with the Device_ID): the stand-in refuses them, so tests of
	 * closed documents begin behind that check.
	 */
	public static void chavesAssinatura(Context ctx) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		BigInteger[] p = { k.getModulus(), k.getPublicExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
				k.getPrimeExponentQ(), k.getCrtCoefficient(), k.getPrivateExponent() };
		ContentValues cv = new ContentValues();
		for (int i = 0; i < p.length; i++)
			cv.put("par" + (i + 1), CryptBlowFish.encrypt(Base64.encodeToString(p[i].toByteArray(), Base64.NO_WRAP), MainMod.Device_ID));
		DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
		db.open();
		db.Database().delete("NK", null, null);
		db.Database().insert("NK", null, cv);
		db.close();
		RSASign.ClearKeys();
	}
}
