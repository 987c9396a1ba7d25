/*
 * Checks the SQL-backed list through the customer search of the client statement report.
 * Unfiltered, the list must count as many rows as the Clientes table; filtered by description, it
 * shrinks to one row whose Contribuinte matches the database; choosing that row fills the report's
 * customer field. Expected values come straight from the company database through texto and conta.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SQL-backed list, through the customer search of the statement report (CTabPesqClientes). */
@RunWith(RobolectricTestRunner.class)
public class ListViewManagerTest {

	@Test
	public void theSearchListsEveryCustomerFiltersThemAndReturnsTheOneChosen() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados();
		app.click("Listagens").click("Extrato de Cliente").click("Cliente - Clique para selecionar");

		// The tab's back button opens the list with no filter, so every customer row loads.
		app.clickId(R.id.ctab_back);
		ListViewManager lista = app.view(ListViewManager.class);
		assertEquals(conta("Select count(*) from Clientes"), lista._getRecordCount());
		assertTrue(app.texts().contains("Restaurante Lisboa"));

		app.back().click("Cliente - Clique para selecionar").clickId(R.id.ctab_filtros);
		app.typeAfter("Descrição :", "Braga");
		app.clickImagem(R.drawable.lupa_64);
		app.click("M").click("ME");
		lista = app.view(ListViewManager.class);
		assertEquals(1, lista._getRecordCount());
		// Reading the column through the list compares the value the list loaded with the one
		// stored in the table.
		assertEquals(texto("Select Contribuinte from Clientes Where Descricao='Mercearia Braga'"), lista._getStringColumnValue(0, "Contribuinte"));

		app.click("Mercearia Braga");
		app.activity(frmImpExtratoCliente.class);
		assertTrue(app.texts().contains("0000000002 - Mercearia Braga"));
	}

	private static int conta(String sql) {
		return Integer.parseInt(texto(sql));
	}

	/**
	 * Reads column 0 of the first row as text, so the query is expected to return at least one
	 * row.
	 */
	private static String texto(String sql) {
		DB_Empresa db = new DB_Empresa(org.robolectric.RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery(sql, null);
		c.moveToFirst();
		String r = c.getString(0);
		c.close();
		return r;
	}
}
