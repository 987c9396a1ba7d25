/*
 * Opens each report under Listagens, checks its on-screen preview, and checks its printout as PDF
 * and on the Bluetooth printer. comVendas records two sales so the movement reports have data.
 * copia70 inflates a table so a report spans more than one page, and those tests then check that
 * every copied row and the grand total reach the PDF. All setups go through Impressoras.comModelo,
 * which ticks the Listagens access the menu needs.
 */
package pt.elsif.awvendedor;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The reports of the main menu's Listagens: each one's preview, and its printout on both printer models. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ListagensTest {
	/** Inserts 70 copies of the row the condition picks, each with its own NumRegisto and with coluna formatted from 1 to 70. */
	private static void copia70(DB_Empresa db, String tabela, String condicao, String coluna, String formato) {
		// The temp table holds one source row, so each pass of the loop rewrites and inserts
		// exactly one copy.
		db.Database().execSQL("create temp table c as select * from " + tabela + " where " + condicao + " limit 1");
		for (int i = 1; i <= 70; i++) {
			// NumRegisto gets 100001 to 100070 so copies do not clash with the original. The
			// column takes the formatted counter, e.g. "Q%03d" with i = 7 gives "Q007".
			db.Database().execSQL("update c set NumRegisto=?, " + coluna + "=?", new Object[] {100000 + i, String.format(formato, i)});
			db.Database().execSQL("insert into " + tabela + " select * from c");
		}
		// Dropping c lets the helper run again on the same connection, which it does for the
		// second table.
		db.Database().execSQL("drop table c");
	}

	@Test
	public void mapaDeExistenciasVistoEImpressoEmPdf() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.PDF, "Listagens");
		app.click("Listagens").click("Mapa de Existências").click("Ver");
		app.activity(frmImpMapaExisteStkPreview.class);
		Impressoras.contem(app.texts(), "Água mineral 1,5 L", "120,00", "Bolacha sortida 500 g", "30,00");
		app.click("Imprimir");
		Impressoras.contem(Impressoras.pdf(app), "Existências em Stock", "P001", "Água mineral 1,5 L", "120,00", "P004", "Bolacha sortida 500 g", "30,00");
	}

	@Test
	public void mapaDeExistenciasComMaisDeUmaPaginaImprimeTodosOsProdutos() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.PDF, "Listagens");
		DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		// Both tables get the same codes, Q001 to Q070, so each new product has a stock row the
		// map can list.
		for (String t : new String[] {"Produtos", "ProdutosExistencias"}) copia70(db, t, "Codigo='P004'", "Codigo", "Q%03d");
		db.close();
		app.click("Listagens").click("Mapa de Existências").click("Ver");
		app.activity(frmImpMapaExisteStkPreview.class);
		app.click("Imprimir");
		String pdf = Impressoras.pdf(app);
		// The surrounding newlines make each code match a whole PDF text line, so a code cannot be
		// found inside a longer text.
		for (int i = 1; i <= 70; i++) Impressoras.contem(pdf, String.format("\nQ%03d\n", i));
	}

	@Test
	public void mapaDeExistenciasImpressoNaImpressoraBluetooth() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.BLUETOOTH, "Listagens");
		app.click("Listagens").click("Mapa de Existências").click("Imprimir");
		Impressoras.contem(Impressoras.impresso(), "Existencias em Stock", "P001", "Agua mineral 1,5 L", "120,00", "P004", "30,00");
	}

	/** Sales of the month: an invoice to Café Central and a cash sale to Mercearia Braga. */
	private static AppDriver comVendas(String modelo, String... marcas) throws Exception {
		AppDriver app = Impressoras.comModelo(modelo, marcas);
		// An FT with 3 of P004 for customer 0000000001 and an FR with 10 of P001 for customer
		// 0000000002, each numbered 00000001 in its own series.
		Documentos.grava(app, "F", "FT", "0000000001", "P004", 3);
		Documentos.grava(app, "F", "FR", "0000000002", "P001", 10);
		return app;
	}

	@Test
	public void extratoDeClienteVistoEImpressoEmPdf() throws Exception {
		AppDriver app = comVendas(Impressoras.PDF, "Listagens", "Recibos");
		String ft = Documentos.total(app, "MovCliente", "FT", "00000001");
		// The total comes back with a decimal comma, and the receipt amount is typed with a dot.
		Documentos.recibo(app, "Café Central", ft.replace(',', '.'));
		// Going back from the search tab shows the unfiltered customer list, where the customer
		// can be picked by name.
		app.back().click("Listagens").click("Extrato de Cliente").click("Cliente - Clique para selecionar").clickId(R.id.ctab_back).click("Café Central");
		app.click("Ver");
		app.activity(frmImpExtratoClientePreview.class);
		Impressoras.contem(app.texts(), "Café Central", "FT Fatura", "RC Recibo", "00000001", ft, "Saldo Final");
		app.click("Imprimir");
		Impressoras.contem(Impressoras.pdf(app), "Extrato de Conta de Clientes", "Café Central", "[ 0000000001 ]", "Fatura", "Recibo", "00000001", ft, "Saldo Final");
	}

	@Test
	public void extratoDeClienteImpressoNaImpressoraBluetooth() throws Exception {
		AppDriver app = comVendas(Impressoras.BLUETOOTH, "Listagens");
		app.click("Listagens").click("Extrato de Cliente").click("Cliente - Clique para selecionar").clickId(R.id.ctab_back).click("Café Central");
		app.click("Imprimir");
		Impressoras.contem(Impressoras.impresso(), "Café Central", "FT", "00000001", Documentos.total(app, "MovCliente", "FT", "00000001"));
	}

	@Test
	public void diarioDeMovimentosVistoEImpressoEmPdf() throws Exception {
		AppDriver app = comVendas(Impressoras.PDF, "Listagens");
		String ft = Documentos.total(app, "MovCliente", "FT", "00000001"), fr = Documentos.total(app, "MovCliente", "FR", "00000001");
		app.click("Listagens").click("Diário de Movimentos").click("Ver");
		app.activity(frmImpDiarioMovPreview.class);
		Impressoras.contem(app.texts(), "Café Central", "Mercearia Braga", "TOTAL de (FT) Fatura", "TOTAL de (FR) Fatura-recibo", ft, fr);
		app.click("Imprimir");
		Impressoras.contem(Impressoras.pdf(app), "Diário de Movimentos do Vendedor ->01 - João Silva", "Café Central", "Mercearia Braga", "TOTAL de (FT) Fatura", ft, fr);
	}

	@Test
	public void diarioDeMovimentosComMaisDeUmaPaginaImprimeETotalizaTodosOsDocumentos() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.PDF, "Listagens");
		Documentos.grava(app, "F", "FT", "0000000001", "P004", 3);
		DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		// "000001%02d" gives Numero 00000101 to 00000170, which the check below rebuilds as %08d
		// of 100 + i.
		copia70(db, "MovCliente", "Tipo='FT' and Numero='00000001'", "Numero", "000001%02d");
		// 71 counts the original invoice plus its 70 copies, so the report's grand total must
		// equal 71 times one invoice's TotalDoc, formatted to two decimals the way the app formats
		// amounts.
		Cursor c = db.Database().rawQuery("select 71 * TotalDoc from MovCliente where Tipo='FT' and Numero='00000001'", null);
		c.moveToFirst();
		String total = Funcoes.string_FDNum(c.getDouble(0), 2);
		c.close();
		db.close();
		app.click("Listagens").click("Diário de Movimentos").click("Ver");
		app.activity(frmImpDiarioMovPreview.class);
		app.click("Imprimir");
		String pdf = Impressoras.pdf(app);
		for (int i = 1; i <= 70; i++) Impressoras.contem(pdf, String.format("\n%08d\n", 100 + i));
		Impressoras.contem(pdf, "\n" + total + "\n");
	}

	@Test
	public void diarioDeMovimentosImpressoNaImpressoraBluetooth() throws Exception {
		AppDriver app = comVendas(Impressoras.BLUETOOTH, "Listagens");
		app.click("Listagens").click("Diário de Movimentos").click("Imprimir");
		// The Bluetooth diary prints fixed-width columns: type, padding, number, then customer
		// code.
		Impressoras.contem(Impressoras.impresso(), "Diario de Movimentos", "FT   00000001 0000000001", "FR   00000001 0000000002", Documentos.total(app, "MovCliente", "FT", "00000001"),
				Documentos.total(app, "MovCliente", "FR", "00000001"));
	}

	@Test
	public void prestacaoDeContasVistaEImpressaEmPdf() throws Exception {
		AppDriver app = comVendas(Impressoras.PDF, "Listagens");
		String ft = Documentos.total(app, "MovCliente", "FT", "00000001"), fr = Documentos.total(app, "MovCliente", "FR", "00000001");
		app.click("Listagens").click("Mapa de Prestação de Contas").click("Ver");
		app.activity(frmImpMapaPrestacaoContasPreview.class);
		// The preview also breaks the sales down by VAT rate, and both rates of the two products
		// must appear.
		Impressoras.contem(app.texts(), "FT Fatura", "FR Fatura-recibo", ft, fr, "[INT] Taxa intermédia", "[RED] Taxa reduzida");
		app.click("Imprimir");
		Impressoras.contem(Impressoras.pdf(app), "Prestação de Contas do Vendedor ->01 - João Silva", "FT Fatura", "FR Fatura-recibo", ft, fr,
				"(P004) Bolacha sortida 500 g", "(P001) Água mineral 1,5 L");
	}

	@Test
	public void prestacaoDeContasImpressaNaImpressoraBluetooth() throws Exception {
		AppDriver app = comVendas(Impressoras.BLUETOOTH, "Listagens");
		app.click("Listagens").click("Mapa de Prestação de Contas").click("Imprimir");
		Impressoras.contem(Impressoras.impresso(), "Fatura", "00000001", Documentos.total(app, "MovCliente", "FT", "00000001"), Documentos.total(app, "MovCliente", "FR", "00000001"));
	}

	@Test
	public void produtosPorClienteVistoEImpressoEmPdf() throws Exception {
		AppDriver app = comVendas(Impressoras.PDF, "Listagens");
		// The product history is per customer, so the search has to pick one before Ver is
		// enabled.
		app.click("Listagens").click("Produtos por Cliente").click("Cliente - Clique para selecionar").clickId(R.id.ctab_back).click("Café Central");
		app.click("Ver");
		app.activity(frmImpHistoricoMovPreview.class);
		Impressoras.contem(app.texts(), "P004", "Bolacha sortida 500 g", "3,00");
		app.click("Imprimir");
		Impressoras.contem(Impressoras.pdf(app), "Café Central", "P004", "Bolacha sortida 500 g", "3,00", "00000001");
	}

	@Test
	public void produtosPorClienteImpressoNaImpressoraBluetooth() throws Exception {
		AppDriver app = comVendas(Impressoras.BLUETOOTH, "Listagens");
		app.click("Listagens").click("Produtos por Cliente").click("Cliente - Clique para selecionar").clickId(R.id.ctab_back).click("Café Central");
		app.click("Imprimir");
		Impressoras.contem(Impressoras.impresso(), "Histórico de produtos por cliente", "Café Central", "Bolacha sortida 500 g", "3,00");
	}
}
