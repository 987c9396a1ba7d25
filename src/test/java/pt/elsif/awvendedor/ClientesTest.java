/*
 * Drives the customer screens on the shared BackOfficeFixture's imported data and checks both what
 * the screens show and what is stored in the company database's Clientes table. Each test starts
 * with menuComDados. After its first call, that method copies the kept databases and settings
 * back, so a customer saved by one test does not carry into the next. novo fills and saves a new
 * customer, and cliente reads a column back by the customer's name.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The customer file from the main menu: browse and search, create, edit, contact. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ClientesTest {

	/**
	 * The field is pasted into the SQL text, so it can be a whole expression over Clientes'
	 * columns; only the name is bound as a parameter. contribuinteInvalidoRecusado expects an
	 * empty string back when no such customer was saved.
	 */
	private static String cliente(String campo, String nome) {
		return AppDriver.valor(MainMod.DB_EmpresaName, "Select " + campo + " from Clientes Where Descricao=?", nome);
	}

	/** Fills the new customer's form (the fields its save checks) with that VAT number and saves. */
	private static AppDriver novo(AppDriver app, String contribuinte) {
		app.click("Clientes").click("Novo");
		app.type(R.id.frmclientes_ins_txtDescricao, "Padaria Nova");
		app.type(R.id.frmclientes_ins_txtContribuinte, contribuinte);
		app.type(R.id.frmclientes_ins_txtRua, "Rua do Forno");
		app.type(R.id.frmclientes_ins_txtPolicia, "3");
		app.type(R.id.frmclientes_ins_txtMorada, "Rua do Forno, 3");
		app.type(R.id.frmclientes_ins_txtDistrito, "Porto");
		// The postal code is reached through nested lists, P then POR then 4000-001; criaCliente
		// later finds PORTO stored as the customer's Local.
		app.click("Codigos Postais - Clique para selecionar").click("P").click("POR").click("4000-001");
		app.click("Situação - Clique para selecionar").click("Activo");
		app.click("Grupo - Clique para selecionar").click("Clientes nacionais");
		app.click("Família - Clique para selecionar").click("Retalho");
		app.click("Subfamília - Clique para selecionar").click("Geral");
		app.click("Vendedor - Clique para selecionar").click("João Silva");
		// Returns right after Gravar without checking the outcome, so each caller asserts whether
		// the list or a refusal message follows.
		return app.click("Gravar");
	}

	@Test
	public void procuraPorLocalidade() throws Exception {
		// Restaurante Lisboa is listed before any search, so Café Central's absence afterwards
		// comes from the Localidade filter.
		AppDriver app = BackOfficeFixture.partilhado().menuComDados().click("Clientes");
		assertTrue(app.texts().contains("Restaurante Lisboa"));
		app.click("Pesquisar").type(R.id.frmclientes_pesquisar_txtPesquisa, "Braga").click("Localidade");
		assertTrue(app.texts().contains("Mercearia Braga"));
		assertFalse(app.texts().contains("Café Central"));
	}

	/** The customer picker of a new receipt, narrowed by the VAT number in its filter page. */
	@Test
	public void procuraNoSeletorPorContribuinte() throws Exception {
		AppDriver app = BackOfficeFixture.partilhado().menuComDados().click("Recibos").click("Novo recibo");
		app.click("Clientes - Clique para selecionar");
		app.dialog().findViewById(R.id.ctab_filtros).performClick();
		app.settle();
		// The VAT field is found as the view right after its label in the same parent, and the
		// page's last child is clicked to apply the filter.
		View rotulo = app.view("Contribuinte :");
		ViewGroup pagina = (ViewGroup) rotulo.getParent();
		((EditText) pagina.getChildAt(pagina.indexOfChild(rotulo) + 1)).setText("503456780");
		pagina.getChildAt(pagina.getChildCount() - 1).performClick();
		app.settle();
		// With 503456780 as the filter, the picker shows the group R; opening R and then RE
		// reaches Restaurante Lisboa.
		assertTrue(app.texts(), app.texts().contains("Seleção de Clientes\nR\nCódigo"));
		app.click("R").click("RE").click("Restaurante Lisboa");
		// Picking the customer fills in code 0000000003 and lists an open FT document, 8 of 2024,
		// from the imported data.
		assertTrue(app.texts(), app.texts().contains("0000000003 - Restaurante Lisboa"));
		assertTrue(app.texts(), app.texts().contains("FT\n8\n2024"));
	}

	@Test
	public void criaCliente() throws Exception {
		// 508000009 is accepted as a VAT number, unlike 123456780 in contribuinteInvalidoRecusado.
		AppDriver app = novo(BackOfficeFixture.partilhado().menuComDados(), "508000009");
		app.activity(frmClientes.class);
		assertTrue(app.texts().contains("Padaria Nova"));
		// The expected string follows the picks made in novo: 4000-001 and PORTO from the postal
		// code, the codes G1, RET and S1 for group, family and subfamily, 01 for the vendor, then
		// RegistoServer 0.
		assertEquals("4000-001 PORTO G1 RET S1 01 0", cliente("CodPost || ' ' || Local || ' ' || Grupo || ' ' || Familia || ' ' || Subfamilia"
				+ " || ' ' || Vendedor || ' ' || RegistoServer", "Padaria Nova"));
	}

	@Test
	public void contribuinteInvalidoRecusado() throws Exception {
		AppDriver app = novo(BackOfficeFixture.partilhado().menuComDados(), "123456780");
		// The message names the rejected number, and after Cancelar the form is still open while
		// no Clientes row exists.
		assertTrue(app.texts(), app.texts().contains("O número de contribuinte 123456780 não é válido!"));
		app.click("Cancelar");
		app.activity(frmClientes_Ins.class);
		assertEquals("", cliente("Codigo", "Padaria Nova"));
	}

	@Test
	public void alteraClienteCriadoNoDispositivo() throws Exception {
		// Only customers created on the device and not yet sent can be altered
		// (contactaPorEmailESite shows the refusal for an imported one), so the test creates one
		// first.
		AppDriver app = novo(BackOfficeFixture.partilhado().menuComDados(), "508000009");
		app.click("Padaria Nova").click("Alterar").type(R.id.frmclientes_ins_txtTelefone, "220111222").click("Gravar");
		app.activity(frmClientes.class);
		assertTrue(app.texts().contains("220111222"));
		assertEquals("220111222", cliente("Telefone", "Padaria Nova"));
	}

	/** Unchecking "Cliente de outros vendedores" and saving drops the extra vendors the client had. */
	@Test
	public void desmarcaOutrosVendedores() throws Exception {
		AppDriver app = novo(BackOfficeFixture.partilhado().menuComDados(), "508000009");
		DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		// A second vendor 02 is written straight into TabVendedor and into the customer's
		// Vendedores as '§02', because novo picks only one vendor.
		db.Database().execSQL("Insert into TabVendedor (Codigo, Descricao) values ('02', 'Maria Costa')");
		db.Database().execSQL("Update Clientes set Vendedores='§02' Where Descricao='Padaria Nova'");
		db.close();
		// The stored extra vendor leaves the checkbox checked when the form opens, so this click
		// unchecks it.
		app.click("Padaria Nova").click("Alterar").click("Cliente de outros vendedores").click("Gravar");
		app.activity(frmClientes.class);
		assertEquals("", cliente("Vendedores", "Padaria Nova"));
	}

	@Test
	public void contactaPorEmailESite() throws Exception {
		// Café Central comes from the import, so Alterar gets the refusal checked below; OK closes
		// it before the contact buttons.
		AppDriver app = BackOfficeFixture.partilhado().menuComDados().click("Clientes").click("Café Central").click("Alterar");
		assertTrue(app.texts().contains("Apenas pode alterar clientes criados no dispositivo e não enviados."));
		app.click("OK").click("Enviar").click("Abrir");
		// Enviar and Abrir each start an outside activity: the second-to-last recorded intent
		// carries the e-mail send in EXTRA_INTENT, and the last is the view of the site.
		Intent email = app.externos.get(app.externos.size() - 2).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("geral@cafecentral.pt", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Intent site = app.externos.get(app.externos.size() - 1);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://www.cafecentral.pt", site.getDataString());
	}
}
