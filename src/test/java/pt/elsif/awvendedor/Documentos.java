package pt.elsif.awvendedor;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Documents made through the app's own save code: invoices and orders through Doc as the
 * document screens do it (one line of a product for a customer, closed and numbered), receipts in
 * Recibos as a user does it.
 */
public class Documentos {
	public static final String ANO = Funcoes.string_getCurrentDateAMD().substring(0, 4);

	/** modo "F" an invoice (MovCliente), "E" an order (MovEnc); returns the number given. */
	public static String grava(AppDriver app, String modo, String tipoMov, String cliente, String produto, double quant) throws Exception {
		BackOfficeFixture.chavesAssinatura(app.activity());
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

	/** From the menu, a receipt of the customer's open documents: the amount paid, assigned automatically, in cash. */
	public static void recibo(AppDriver app, String cliente, String valor) throws Exception {
		BackOfficeFixture.chavesAssinatura(app.activity());
		app.click("Recibos").click("Novo recibo").click("Clientes - Clique para selecionar").clickId(R.id.ctab_back).click(cliente);
		app.enterValue(R.id.frmRecibos_Ins_evalTotalRecibo, valor).click("Atribuição automática").click("Numerário").click("Gravar");
	}

	/** The first document a receipt paid, by its AT number (MovCliente.Atribuicoes: "FT 2024/7..."). */
	public static String pago(AppDriver app, String recibo) {
		DB_Empresa db = new DB_Empresa(app.activity(), MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select Atribuicoes from MovCliente Where Tipo='RC' and Numero=? and Ano=?", new String[] {recibo, ANO});
		assertTrue(c.moveToFirst());
		Matcher m = Pattern.compile("[A-Z]+ \\d{4}/\\d+").matcher(c.getString(0));
		c.close();
		db.close();
		assertTrue(m.find());
		return m.group();
	}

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
}
