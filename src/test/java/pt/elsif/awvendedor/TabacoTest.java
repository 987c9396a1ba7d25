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
		return "0105600000000509" + "21" + serie;
	}

	/** The reads stored, one "EAN|serial|product|event" a line. */
	private static String leituras() {
		DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		StringBuilder b = new StringBuilder();
		try (Cursor c = db.Database().rawQuery("select EAN, NumSerie, ProdutoWEuroGest, Evento, EO_ID, F_ID, Tipo, Numero from Tbc_Movimentos order by NumRegisto", null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
				b.append('\n');
			}
		} finally {
			db.close();
		}
		return b.toString();
	}

	@Test
	public void registaLeiturasAvulsoEscritasELidasPeloLeitor() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados().click("Tabaco");
		app.typeEnter(R.id.frm_tabaco_txtCodigo, maco("SN0001"));
		assertTrue(app.texts().contains("Tem que recolher o operador económico!"));
		app.click("OK").click("Devolução");
		assertTrue(app.texts().contains("Distribuidora Demo, Lda\nInstalação\nArmazém central (Porto)"));
		app.typeEnter(R.id.frm_tabaco_txtCodigo, maco("SN0001"));
		// the USB scanner hands its bytes (GS1 separators included) to the screen's handler
		((frmTabaco) app.activity()).DataReceived(("\u001D" + maco("SN0002")).getBytes("UTF-8"));
		app.settle();
		assertTrue(app.texts().contains("SN0002\nP005\nCigarros Demo, maço de 20"));
		assertEquals("05600000000509|SN0001|P005|ERP|EOPT00000001|FIPT00000001||\n05600000000509|SN0002|P005|ERP|EOPT00000001|FIPT00000001||\n", leituras());
	}
}
