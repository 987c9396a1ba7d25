/*
 * These tests check that the tobacco screen (frmTabaco) stores pack reads in Tbc_Movimentos along
 * two paths. On the loose path, started from the menu, an economic operator must be chosen before
 * any read. On the invoice path, started from a reprinted invoice, reads are checked against the
 * invoiced quantity. Both tests start from BackOfficeFixture's shared app with data already
 * imported and compare the rows that leituras dumps with expected lines. fatura writes an invoice
 * straight into the company database so the second test finds it under "2ª Vias".
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tobacco traceability (Tbc_Config.ActivaTabaco=1): reads of the packs' codes, typed or scanned. */
@RunWith(RobolectricTestRunner.class)
public class TabacoTest {
	/** A pack of P005 (GTIN 05600000000509) with its serial number, as the code reads. */
	private static String maco(String serie) {
		// For example, maco("SN0001") gives "0105600000000509" followed by "21SN0001".
		return "0105600000000509" + "21" + serie;
	}

	/** The reads stored, one "EAN|serial|product|event" a line. */
	private static String leituras() {
		DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		StringBuilder b = new StringBuilder();
		// Eight columns are read, so each line also carries EO_ID, F_ID, Tipo and Numero; a NULL
		// column would print as "null", so the expected "||" means those columns hold empty text.
		try (Cursor c = db.Database().rawQuery("select EAN, NumSerie, ProdutoWEuroGest, Evento, EO_ID, F_ID, Tipo, Numero from Tbc_Movimentos order by NumRegisto", null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
				b.append('\n');
			}
		} finally {
			// The database is closed even when the query or the reading loop throws.
			db.close();
		}
		return b.toString();
	}

	@Test
	public void registaLeiturasAvulsoEscritasELidasPeloLeitor() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados().click("Tabaco");
		// A read before any operator is chosen is refused with a message and nothing is stored.
		app.typeEnter(R.id.frm_tabaco_txtCodigo, maco("SN0001"));
		assertTrue(app.texts().contains("Tem que recolher o operador económico!"));
		app.click("OK").click("Devolução");
		assertTrue(app.texts().contains("Distribuidora Demo, Lda\nInstalação\nArmazém central (Porto)"));
		app.typeEnter(R.id.frm_tabaco_txtCodigo, maco("SN0001"));
		// the USB scanner hands its bytes (GS1 separators included) to the screen's handler
		((frmTabaco) app.activity()).DataReceived(("\u001D" + maco("SN0002")).getBytes("UTF-8"));
		// settle runs the UI work that DataReceived posts, so the read shows on screen before the
		// check.
		app.settle();
		assertTrue(app.texts().contains("SN0002\nP005\nCigarros Demo, maço de 20"));
		// The same serial is read again and refused as already collected, so only two rows end up
		// stored.
		app.typeEnter(R.id.frm_tabaco_txtCodigo, maco("SN0001"));
		assertTrue(app.texts(), app.texts().contains("Esta recolha já foi efetuada!"));
		app.click("OK");
		// Loose reads carry event ERP with the chosen operator's and installation's ids, and an
		// empty document type and number.
		assertEquals("05600000000509|SN0001|P005|ERP|EOPT00000001|FIPT00000001||\n05600000000509|SN0002|P005|ERP|EOPT00000001|FIPT00000001||\n", leituras());
	}

	/** The invoice FT 00000001 of this year to Mercearia Braga for 2 packs of P005, as issuing it on the device leaves it. */
	private static String fatura() {
		// The first four characters of the current date are taken as the year of the document.
		String hoje = Funcoes.string_getCurrentDateAMD(), ano = hoje.substring(0, 4);
		DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		ContentValues c = new ContentValues();
		c.put("Tipo", "FT");
		c.put("Numero", "00000001");
		c.put("Ano", ano);
		c.put("Data", hoje);
		c.put("DataSys", Funcoes.string_getCurrentDateTime());
		c.put("Codigo", "0000000002");
		c.put("TotalDoc", 12.79);
		c.put("Estado", "N");
		c.put("RegistoServer", 0);
		db.Database().insert("MovCliente", null, c);
		c = new ContentValues();
		c.put("Tipo", "FT");
		c.put("Numero", "00000001");
		c.put("Ano", ano);
		c.put("Codigo", "P005");
		c.put("QuantNormal", 2);
		db.Database().insert("MovProduto", null, c);
		db.close();
		// The year is returned so the test can match the document as "FT <year>/00000001".
		return ano;
	}

	@Test
	public void registaAsLeiturasDeUmaFaturaComAsVerificacoesDoCodigo() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados();
		String ano = fatura();
		app.click("2ª Vias").click("Mercearia Braga").click("Tabaco");
		assertTrue(app.texts(), app.texts().contains("FT " + ano + "/00000001"));
		assertTrue(app.texts(), app.texts().contains("Mercearia Braga\nInstalação\nLoja (Braga)"));
		// A code with another GTIN is refused as not tobacco, and no row is stored for it.
		app.typeEnter(R.id.frm_tabaco_txtCodigo, "0105600000000011" + "21" + "AG0001");
		assertTrue(app.texts(), app.texts().contains("O produto não foi validado ou não é considerado tabaco!"));
		// With one of the two invoiced packs read, "Fechar" reports the shortfall: invoiced 2.0,
		// collected 1.0.
		app.click("Ok").typeEnter(R.id.frm_tabaco_txtCodigo, maco("SN0001")).click("Fechar");
		assertTrue(app.texts(), app.texts().contains("Existem falhas de recolha Produto: P005 - Cigarros Demo, maço de 20  [Faturado: 2.0   Recolhido: 1.0]"));
		// SN0002 brings the count to the invoiced 2, and SN0003 would be a third read, so it is
		// refused as over the invoiced quantity.
		app.click("Voltar").typeEnter(R.id.frm_tabaco_txtCodigo, maco("SN0002")).typeEnter(R.id.frm_tabaco_txtCodigo, maco("SN0003"));
		assertTrue(app.texts(), app.texts().contains("Ultrapassou a quantidade faturada para o produto  P005 - Cigarros Demo, maço de 20 Quantidade faturada: 2.0"));
		// Invoice reads carry event EIV, the customer's operator and installation ids, and the
		// invoice's type and number.
		String f = "|P005|EIV|EOPT00000002|FIPT00000002|FT|00000001\n";
		assertEquals("05600000000509|SN0001" + f + "05600000000509|SN0002" + f, leituras());
		// Once both packs are read, "Fechar" closes the screen and returns to frmFacturaCli_2Via,
		// which app.activity asserts.
		app.click("Ok").click("Fechar").activity(frmFacturaCli_2Via.class);
	}
}
