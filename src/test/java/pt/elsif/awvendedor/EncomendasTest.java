/*
 * Drives the order screens on the imported data, using the helpers shared from FaturacaoTest, and
 * checks both the list text and the MovEnc and MovEncLin rows. encomenda enters a one-line order
 * and fecha closes it. Tests chain the two, or they leave the order open and alter or delete it
 * later. Amounts show with a decimal comma on screen and a point in the database.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pt.elsif.awvendedor.FaturacaoTest.escolhe;
import static pt.elsif.awvendedor.FaturacaoTest.impresso;
import static pt.elsif.awvendedor.FaturacaoTest.menu;
import static pt.elsif.awvendedor.FaturacaoTest.row;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Customer orders (Encomendas) from the main menu on the data imported from the back office stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EncomendasTest {

	/** In Encomendas: the client in the filter, Nova, one line, back to the order's lines. */
	static AppDriver encomenda(AppDriver app, String cliente, String produto, String quant) {
		CTabClientes filtro = ((CTabPesqClientes) app.activity().findViewById(R.id.frmencomendas_ctabCliente))._getConteudo();
		escolhe(app.click(filtro.Codigo.isEmpty() ? "Todos os Clientes" : filtro.Codigo + " - " + filtro.Descricao), cliente);
		app.click("Nova").click("Adicionar");
		app.typeEnter(R.id.frmEncomendas1_Ins_txtProduto, produto).enterValue(R.id.evalValor, quant);
		// Ends on the order's line list, where the caller chooses to close the order with fecha or
		// leave it open.
		return app.click("Lançar").click("Voltar");
	}

	static AppDriver fecha(AppDriver app) {
		// Terminar offers closing or leaving the order open; this picks closing and confirms with
		// Continuar.
		return app.click("Terminar").click("Fechar o documento").click("Continuar");
	}

	@Test
	public void criaEncomenda() throws Exception {
		AppDriver app = menu(false).click("Encomendas");
		fecha(encomenda(app, "Café Central", "P004", "5")).activity(frmEncomendas.class);
		assertTrue(app.texts(), app.texts().contains("0000000001") && app.texts().contains("11,87\nPendente"));
		String[] enc = row("Select Numero, TotalDoc, Valor, Iva, Situacao, IDEnc, Hash_Elsif from MovEnc Where Tipo='EN'");
		// Only the first five columns are joined: 5 units of P004 give 10.5 net, plus 1.37 tax
		// makes 11.87, with situation N; IDEnc links to the lines and Hash_Elsif must be filled.
		assertEquals("0000000001 11.87 10.5 1.37 N", String.join(" ", java.util.Arrays.copyOf(enc, 5)));
		// The line is found through the order's IDEnc and carries the order's number.
		assertEquals("P004 5 10.5 0000000001", String.join(" ", row("Select Codigo, QuantNormal, ValorIliq, Numero from MovEncLin Where IDEnc=?", enc[5])));
		assertFalse(enc[6].isEmpty());
	}

	@Test
	public void pesquisaEncomendas() throws Exception {
		AppDriver app = menu(false).click("Encomendas");
		fecha(encomenda(app, "Café Central", "P004", "5"));
		fecha(encomenda(app, "Restaurante Lisboa", "P003", "1"));
		app.click("Fechar").click("Encomendas");
		assertTrue(app.texts(), app.texts().contains("Café Central") && app.texts().contains("Restaurante Lisboa"));
		app.type(R.id.frmencomendas_txtPesquisa, "Lisboa").clickId(R.id.frmencomendas_butPesquisa);
		assertTrue(app.texts(), app.texts().contains("Restaurante Lisboa") && !app.texts().contains("Café Central"));
		// The search also takes a reference built as "type year/number", and with it only Café
		// Central's order stays listed.
		String ref = String.join(" ", row("Select Tipo, Ano || '/' || Numero from MovEnc Where Descricao='Café Central'"));
		app.type(R.id.frmencomendas_txtPesquisa, ref).clickId(R.id.frmencomendas_butPesquisa);
		assertTrue(ref + "\n" + app.texts(), app.texts().contains("Café Central") && !app.texts().contains("Restaurante Lisboa"));
	}

	@Test
	public void alteraEncomendaEmAberto() throws Exception {
		AppDriver app = menu(false).click("Encomendas");
		// Leaving the order open keeps it alterable; its one line is then edited from the list.
		encomenda(app, "Café Central", "P004", "5").click("Terminar").click("Deixar o documento em aberto").activity(frmEncomendas.class);
		app.click("Café Central").click("Alterar").click("Bolacha sortida 500 g").click("Alterar");
		app.enterValue(R.id.evalValor, "8").click("Lançar");
		fecha(app).activity(frmEncomendas.class);
		// Quantity 8 at the 2.10 unit price implied by 10.5 for 5 gives 16.8 net and 18.98 in
		// total, and closing still numbers the order 0000000001.
		assertEquals("8 16.8", String.join(" ", row("Select QuantNormal, ValorIliq from MovEncLin Where Tipo='EN'")));
		assertEquals("0000000001 18.98", String.join(" ", row("Select Numero, TotalDoc from MovEnc Where Tipo='EN'")));
	}

	@Test
	public void semEncomendaEscolhidaRecusa() throws Exception {
		AppDriver app = menu(false).click("Encomendas");
		// Alterar with no row picked in the list is refused, and so is Eliminar after Ok.
		fecha(encomenda(app, "Café Central", "P004", "5")).click("Alterar");
		assertTrue(app.texts(), app.texts().contains("Não selecionou nenhum registo para alterar !"));
		app.click("Ok").click("Eliminar");
		assertTrue(app.texts(), app.texts().contains("Não selecionou nenhum registo para eliminar !"));
	}

	@Test
	public void eliminaEncomenda() throws Exception {
		AppDriver app = menu(false).click("Encomendas");
		fecha(encomenda(app, "Café Central", "P004", "5"));
		// Deletion needs two confirmations, Sim and then Confirmar; only after the second are the
		// order, its lines and its 11,87 total gone.
		app.click("0000000001").click("Eliminar").click("Sim");
		assertTrue(app.texts(), app.texts().contains("Confirma a eliminação do documento?"));
		app.click("Confirmar");
		assertEquals(null, row("Select * from MovEnc Where Tipo='EN'"));
		assertEquals(null, row("Select * from MovEncLin Where Tipo='EN'"));
		assertFalse(app.texts(), app.texts().contains("11,87"));
	}

	@Test
	public void reimprimeEncomenda() throws Exception {
		AppDriver app = menu(false).click("Encomendas");
		fecha(encomenda(app, "Café Central", "P004", "5"));
		// A reprint from the list is marked Segunda Via in the text impresso returns.
		app.click("0000000001").click("Imprimir").click("Continuar");
		String papel = impresso(app);
		assertTrue(papel, papel.contains("Segunda Via") && papel.contains("0000000001") && papel.contains("Bolacha sortida 500 g"));
	}
}
