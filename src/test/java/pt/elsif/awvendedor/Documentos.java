package pt.elsif.awvendedor;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * Documents made through the app's own save code (Doc, as the document screens do it): one line
 * of a product for a customer, closed and numbered. Returns the number given.
 */
public class Documentos {
	public static final String ANO = Funcoes.string_getCurrentDateAMD().substring(0, 4);

	/** The document's total as the printouts show it. */
	public static String total(AppDriver app, String tabela, String tipo, String numero) {
		DB_Empresa db = new DB_Empresa(app.activity(), MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select TotalDoc from " + tabela + " Where Tipo=? and Numero=? and Ano=?", new String[] {tipo, numero, ANO});
		assertTrue(c.moveToFirst());
		String t = Funcoes.string_FDNum(c.getDouble(0), 2);
		c.close();
		db.close();
		return t;
	}

	/** modo "F" an invoice (MovCliente), "E" an order (MovEnc). */
	public static String grava(AppDriver app, String modo, String tipoMov, String cliente, String produto, double quant) throws Exception {
		chaveAssinatura(app);
		CTabTipoMov tipo = new CTabTipoMov();
		assertTrue(tipo.LoadDB(app.activity(), tipoMov));
		CTabClientes cli = new CTabClientes();
		assertTrue(cli.LoadDB(app.activity(), cliente));
		Doc doc = new Doc(tipo, Funcoes.string_getCurrentDateAMD(), cli);
		CTabProdutos pro = new CTabProdutos();
		assertTrue(pro.LoadDB(app.activity(), produto));
		DocLinha l = new DocLinha();
		l.setProduto(pro);
		l.setQuantNormal(quant, false);
		l.LoadValoresProduto(app.activity(), cli, doc.getData(), tipo.Codigo);
		l.setQuantNormal(quant, true);
		l.setVendedor(MainMod.config_ExportVendedores.Vendedor);
		assertTrue(doc.LastErrorMsg, doc.AddLinhaToDoc(app.activity(), modo, l) > 0);
		final String[] num = {null, ""};
		doc.setOnDocCloseListener(new Doc.onDocCloseListener() {
			@Override
			public void onDocClose(boolean finished, boolean success, String numGerado, String msg) {
				if (finished) {
					num[0] = success ? numGerado : "";
					num[1] = msg;
				}
			}
		});
		doc.FechaDoc(app.activity(), false, 0);
		app.settle();
		assertTrue("not closed: " + num[1], num[0] != null && num[0].length() > 0);
		return num[0];
	}

	/**
	 * The signing key in table NK as GetDevK stores it when the service hands it over (to
	 * registered devices only, so never here): the eight RSA parts in Base64, encrypted with the device id.
	 */
	static void chaveAssinatura(AppDriver app) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		BigInteger[] partes = {k.getModulus(), k.getPublicExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
				k.getPrimeExponentQ(), k.getCrtCoefficient(), k.getPrivateExponent()};
		ContentValues v = new ContentValues();
		for (int i = 0; i < 8; i++) v.put("par" + (i + 1), CryptBlowFish.encrypt(Base64.encodeToString(partes[i].toByteArray(), Base64.NO_WRAP), MainMod.Device_ID));
		DB_Config db = new DB_Config(app.activity(), MainMod.DB_ConfigName);
		db.open();
		db.Database().execSQL("Delete from NK");
		db.Database().insert("NK", null, v);
		db.close();
		RSASign.ClearKeys();
	}

	/**
	 * A receipt made in Recibos (frmRecibos_Ins) as a user does it: the customer, the amount paid,
	 * automatic assignment to the open documents, cash; saved with Gravar.
	 */
	public static void recibo(AppDriver app, String cliente, String valor) throws Exception {
		chaveAssinatura(app);
		app.click("Recibos").click("Novo recibo").click("Clientes - Clique para selecionar").clickId(R.id.ctab_back).click(cliente);
		View v = app.activity().findViewById(R.id.frmRecibos_Ins_evalTotalRecibo);
		long t = SystemClock.uptimeMillis();
		for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, t, a, 1, 1, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		app.settle();
		((EValor) ((ViewGroup) app.dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText(valor);
		app.click("Ok").click("Atribuição automática").click("Numerário").click("Gravar");
	}
}
