/*
 * Drives the sales screens through AppDriver under Robolectric, then checks the rows the actions
 * leave in the company database, the text sent to the printer and the messages on screen. The
 * static helpers chain into one path: menu loads the data and signing keys, documento opens a
 * document for a client and type, linha adds product lines, and fecha closes it.
 * ImpressaoDocumentosTest reuses documento, linha and fecha. row and sql reach the database
 * directly, and impresso reads the printer's text file. Each test expects numbering to start at
 * 00000001 and relies on the stock figures of the loaded data.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sales documents from the main menu on the data imported from the back office stand-in: Faturação
 * (frmFacturaCli0 → frmFacturaCli1 → frmFacturaCli1_Ins → frmFacturaCli1_Ins_Fecha), 2ª Vias, the
 * touch sale and the VOLTA refund. The device has signing keys (NK) and a Bluetooth printer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FaturacaoTest {

	/** The menu with the company's data, the signing keys and, with imprime, invoices printed on the Bluetooth printer. */
	static AppDriver menu(boolean imprime) throws Exception {
		// Every test that calls this starts again from the fixture's main menu. The keys have to
		// be installed before any document is closed, because without them closing fails, as
		// semChavesDeAssinaturaODocumentoNaoFecha checks.
		AppDriver app = BackOfficeFixture.partilhado().menuComDados();
		BackOfficeFixture.chavesAssinatura(app.activity());
		// With the adapter reported as on, printing to the configured address goes ahead instead
		// of stopping at a disabled adapter.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		if (imprime) {
			// A long press on the company row opens its menu, and the configuration screen is
			// reached from there.
			app.menu("Manutenção de Empresas").longClick("Empresa: Distribuidora Demo, Lda").click("Alterar Config. Empresa");
			// back returns to the main menu, so the helpers that follow find their buttons there.
			app.click("Imprimir faturas").type(R.id.conf_txtBlueAddr, "00:11:22:33:44:55").click("Gravar").back();
		}
		return app;
	}

	/** Picks the client in the search dialog, letter by letter. */
	static AppDriver cliente(AppDriver app, String nome) {
		// The client field is opened through its label, and the search dialog it shows is then
		// driven by escolhe.
		return escolhe(app.click("Clientes - Clique para selecionar"), nome);
	}

	static AppDriver escolhe(AppDriver app, String nome) {
		// Each round types one more leading letter, upper-cased, until the name shows as a row
		// (its text followed by a newline). For Café Central it tries "C", then "CA", and so on.
		// If the name never shows, substring throws once i passes the name's length.
		for (int i = 1; !app.texts().contains(nome + "\n"); i++) app.click(nome.substring(0, i).toUpperCase());
		return app.click(nome);
	}

	/** A tap on the picture (CT_ImageButton) of the touch screens with that key. */
	static AppDriver toca(AppDriver app, String chave) {
		// Only views that are shown are searched, so a picture on a hidden page is never tapped.
		for (View v : vistas(app.activity().getWindow().getDecorView(), new ArrayList<View>()))
			if (v instanceof CT_ImageButton && chave.equals(ReflectionHelpers.getField(v, "mKey"))) {
				((View) ReflectionHelpers.getField(v, "mImgView")).performClick();
				// settle lets the screen opened by the tap become current before the next step
				// reads it.
				return app.settle();
			}
		throw new AssertionError("no picture " + chave);
	}

	private static List<View> vistas(View v, List<View> l) {
		// A hidden view ends the walk for its whole subtree, because isShown is false for every
		// child of a hidden parent.
		if (!v.isShown()) return l;
		l.add(v);
		// The walk is depth first, so parents are listed before their children.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) vistas(((ViewGroup) v).getChildAt(i), l);
		return l;
	}

	/** Faturação: the client and the type, then the lines screen. */
	static AppDriver documento(AppDriver app, String cliente, String tipo) {
		// The steps go in this order: the Faturação button, the client, the document type, then
		// the lines screen.
		return cliente(app.click("Faturação"), cliente).click(tipo).click("Lançamentos");
	}

	/** A line: the product by its code, the quantity, Lançar, back to the lines. */
	static AppDriver linha(AppDriver app, String produto, String quant) {
		// Enter after the code fetches the product, and the quantity goes through the value editor
		// opened on evalValor.
		app.click("Adicionar").typeEnter(R.id.frmFacturaCli1_Ins_txtProduto, produto).enterValue(R.id.evalValor, quant);
		// Voltar returns to the lines screen, so another linha or a fecha can follow straight
		// away.
		return app.click("Lançar").click("Voltar");
	}

	static AppDriver fecha(AppDriver app) {
		// After Continuar the app is back on frmFacturaCli0, which several tests assert on the
		// returned driver.
		return app.click("Terminar").click("Fechar o documento").click("Continuar");
	}

	/** The first row of a query on the company's database, its columns as text (numbers without trailing zeros). */
	static String[] row(String sql, String... args) {
		// Each args value binds in order to a ? in the query.
		Cursor c = new DB_Empresa(org.robolectric.RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName).open().Database().rawQuery(sql, args);
		try {
			// A query with no rows gives null, which tests use to prove that nothing was written.
			if (!c.moveToFirst()) return null;
			String[] r = new String[c.getColumnCount()];
			for (int i = 0; i < r.length; i++)
				r[i] = c.getType(i) == Cursor.FIELD_TYPE_FLOAT || c.getType(i) == Cursor.FIELD_TYPE_INTEGER
						? new java.math.BigDecimal(c.getString(i)).stripTrailingZeros().toPlainString() : c.getString(i);
			return r;
		} finally {
			// The cursor is closed even when a conversion throws.
			c.close();
		}
	}

	/** Runs statements on the company's database (sample rows the stand-in lacks). */
	static void sql(String... sqls) {
		// The statements run in the order given, each on a newly opened database helper.
		for (String s : sqls) new DB_Empresa(org.robolectric.RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName).open().Database().execSQL(s);
	}

	/** What the Bluetooth printer printed, runs of spaces as one. */
	static String impresso(AppDriver app) throws Exception {
		File f = new File(app.activity().getFilesDir(), "printer-output.txt");
		// The result is an empty string when nothing has been printed, so contains checks fail
		// rather than throw.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8").replaceAll(" +", " ") : "";
	}

	@Test
	public void emiteFaturaComImpostosEAssinatura() throws Exception {
		// The only test in this file with printing on, so impresso has output to read further
		// down.
		AppDriver app = menu(true);
		linha(documento(app, "Café Central", "FT-Fatura"), "P002", "10");
		// The screen total uses a decimal comma, while row gives the same figures with a point.
		assertTrue(app.texts().contains("Total do documento\n10,25"));
		fecha(app).activity(frmFacturaCli0.class);

		// The first four characters of the year-month-day date give the year used in document
		// numbers.
		String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);
		String[] cab = row("Select Valor, Iva, TotalDoc, SaldoDoc, Afecta, Tabiva1, ValIva1, Hash, Data, DataSys, NumDocAT, ATCUD, QRCode"
				+ " from MovCliente Where Tipo='FT' and Numero='00000001' and Ano=?", ano);
		// The first seven columns trace as follows. The line is 10 × 0.8 = 8, plus 0.33 of IABA,
		// for a base of 8.33. IVA is 1.84 on the line plus 0.08 on the tax, giving 1.92, and 8.33
		// + 1.92 = 10.25. The whole total is still owed (SaldoDoc) and the document debits the
		// account (D+).
		assertEquals("8.33 1.92 10.25 10.25 D+ NOR 1.92", String.join(" ", java.util.Arrays.copyOf(cab, 7)));
		assertEquals("FT " + ano + "/00000001", cab[10]);
		// ATCUD ends with the series code and the number 1. The QR code starts with the tax
		// numbers and carries base, IVA and total in its I7, I8, N and O fields.
		assertTrue(cab[11] + "\n" + cab[12], cab[11].endsWith("FT" + ano.substring(2) + "-1") && cab[12].startsWith("A:500000000*B:501234560*")
				&& cab[12].contains("*I7:8.33*I8:1.92*N:1.92*O:10.25*"));
		assertEquals("10 0.8 8 1.84 S", String.join(" ", row("Select QuantNormal, Preco, ValorIliq, ValorIva, Fechado from MovProduto"
				+ " Where Tipo='FT' and Numero='00000001' and Codigo='P002'")));
		assertEquals("IABA 0.33 0.08", String.join(" ", row("Select CodigoImposto, Imposto, ValorIva from ImpostosMovProduto"
				+ " Where Tipo='FT' and Numero='00000001'")));
		// The tax is also summed per document with its own NOR rate: 0.33 of incidence and 0.08 of
		// IVA.
		assertEquals("0.33 NOR 0.33 0.08", String.join(" ", row("Select Imposto, TabIVA1, IncidIVA1, ValIVA1 from ImpostosMovTerceiro"
				+ " Where Tipo='FT' and Numero='00000001'")));
		// The stock left after selling 10. notaDeCreditoAtribuidaAFatura later adds 4 back to this
		// figure and gets 90.
		assertEquals("86", row("Select Sum(QuantExiste) from ProdutosExistencias Where Codigo='P002' and Armazem='V1'")[0]);
		// An FT leaves no cash row, unlike FR in vendaADinheiroFicaPagaEmCaixa.
		assertEquals(null, row("Select * from MovCaixa Where Tipo='FT'"));
		// The signed text is Data;DataSys with a T between date and time;NumDocAT;total;. The
		// first document of the series has nothing after the last separator.
		String texto = cab[8] + ";" + cab[9].replace(' ', 'T') + ";" + cab[10] + ";10.25;";
		assertTrue(new RSASign(app.activity()).VerifySignature(texto, cab[7]));
		String papel = impresso(app);
		assertTrue(papel, papel.contains("FT " + ano + "/00000001") && papel.contains("TOTAL GERAL 10,25"));

		// the next invoice of the series signs on the first one's hash
		linha(documento(app, "Restaurante Lisboa", "FT-Fatura"), "P001", "1");
		fecha(app);
		String[] seg = row("Select Hash, Data, DataSys, NumDocAT, TotalDoc from MovCliente Where Tipo='FT' and Numero='00000002'");
		// The second invoice's text ends with the first invoice's Hash, so each signature depends
		// on the one before it in the series.
		assertTrue(new RSASign(app.activity()).VerifySignature(seg[1] + ";" + seg[2].replace(' ', 'T') + ";" + seg[3] + ";0.48;" + cab[7], seg[0]));
	}

	@Test
	public void vendaADinheiroFicaPagaEmCaixa() throws Exception {
		AppDriver app = menu(false);
		linha(documento(app, "Café Central", "FR-Fatura-recibo"), "P001", "4");
		fecha(app).activity(frmFacturaCli0.class);
		// FR is settled as soon as it closes: its balance is 0, it affects the account as S+, and
		// it leaves a cash-sale row (NU) for the same 1.91.
		assertEquals("1.91 0 S+", String.join(" ", row("Select TotalDoc, SaldoDoc, Afecta from MovCliente Where Tipo='FR' and Numero='00000001'")));
		assertEquals("NU 1.91 R+ Café Central", String.join(" ", row("Select PagaComo, ValorTotal, Afecta, NomeEntidade from MovCaixa Where Tipo='FR' and Numero='00000001'")));
	}

	@Test
	public void notaDeCreditoAtribuidaAFatura() throws Exception {
		AppDriver app = menu(false);
		linha(documento(app, "Café Central", "FT-Fatura"), "P002", "10");
		fecha(app);
		String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);
		// The credit note line gets the invoice it returns against, entered as type, number and
		// year and then validated, before a reason can be typed.
		documento(app, "Café Central", "NC-Nota de crédito").click("Adicionar");
		app.typeEnter(R.id.frmFacturaCli1_Ins_txtProduto, "P002").enterValue(R.id.evalValor, "4");
		app.type(R.id.frmFacturaCli1_Ins_txtTipoDevolucao, "FT").type(R.id.frmFacturaCli1_Ins_txtNumeroDevolucao, "00000001")
				.type(R.id.frmFacturaCli1_Ins_txtAnoDevolucao, ano).clickId(R.id.frmFacturaCli1_Ins_butValidDevolucao);
		app.type(R.id.frmFacturaCli1_Ins_txtSAFT_Reason, "Latas amolgadas").click("Lançar").click("Voltar");
		fecha(app);
		// Returning 4 of the 10 units credits 10.25 × 4 / 10 = 4.10, and the credit is assigned to
		// the invoice when the note closes.
		assertTrue(app.texts(), app.texts().contains("Atribuído 4,10 ao documento FT " + ano + "/00000001"));
		assertEquals("4.1 0 D- FT " + ano + "/00000001", String.join(" ", row("Select TotalDoc, SaldoDoc, Afecta, Atribuicoes from MovCliente Where Tipo='NC'")));
		// 10.25 − 4.10 = 6.15 is left open on the invoice, and the note's own balance drops to 0.
		assertEquals("6.15", row("Select SaldoDoc from MovCliente Where Tipo='FT' and Numero='00000001'")[0]);
		assertEquals("4.1", row("Select Avalor from Atribui Where Tipo0='NC' and Tipo1='FT' and Num1='00000001'")[0]);
		assertEquals("Latas amolgadas", row("Select SAFT_Reason from MovProdutoOutrosDados Where Tipo='NC' and Numero='00000001'")[0]);
		// 86 after the sale, plus the 4 returned, gives 90.
		assertEquals("90", row("Select Sum(QuantExiste) from ProdutosExistencias Where Codigo='P002' and Armazem='V1'")[0]);
	}

	@Test
	public void devolucaoAlteradaParaOutraFaturaContaODevolvido() throws Exception {
		AppDriver app = menu(false);
		fecha(linha(documento(app, "Café Central", "FT-Fatura"), "P002", "10"));
		fecha(linha(documento(app, "Café Central", "FT-Fatura"), "P002", "5"));
		String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);
		documento(app, "Café Central", "NC-Nota de crédito");
		// 3 returned from the second invoice, then 4 from the first
		for (String[] l : new String[][] { { "3", "00000002" }, { "4", "00000001" } }) {
			app.click("Adicionar").typeEnter(R.id.frmFacturaCli1_Ins_txtProduto, "P002").enterValue(R.id.evalValor, l[0]);
			app.type(R.id.frmFacturaCli1_Ins_txtTipoDevolucao, "FT").type(R.id.frmFacturaCli1_Ins_txtNumeroDevolucao, l[1])
					.type(R.id.frmFacturaCli1_Ins_txtAnoDevolucao, ano).clickId(R.id.frmFacturaCli1_Ins_butValidDevolucao);
			app.type(R.id.frmFacturaCli1_Ins_txtSAFT_Reason, "Latas amolgadas").click("Lançar").click("Voltar");
		}
		// the line of 4 pointed at the second invoice, of which only 2 are left
		app.clickRow("4,00").click("Alterar").clickId(R.id.frmFacturaCli1_Ins_txtNumeroDevolucao);
		app.type(R.id.frmFacturaCli1_Ins_DocDevolve_txtNumero, "00000002").click("Selecionar");
		// The change is refused with the maximum still open, 2.0, so the line keeps pointing at
		// the first invoice.
		assertTrue(app.texts(), app.texts().contains("faturada neste documento para efectuar esta devolução! No máximo pode devolver 2.0"));
	}

	@Test
	public void guiaDeTransporteLevaCargaEDescarga() throws Exception {
		AppDriver app = menu(false);
		linha(documento(app, "Restaurante Lisboa", "GT-Guia de transporte"), "P003", "2");
		fecha(app).activity(frmFacturaCli0.class);
		// A transport guide leaves the client's account alone (NA) but still has a total and takes
		// 2 out of stock.
		assertEquals("NA 6.78", String.join(" ", row("Select Afecta, TotalDoc from MovCliente Where Tipo='GT' and Numero='00000001'")));
		assertEquals("Zona Industrial, Lote 4 4000-001 Praça do Comércio, 1 1000-001", String.join(" ",
				row("Select Carga_Morada, Carga_CodPostal, Descarga_Morada, Descarga_CodPostal from DadosTransporte Where Tipo='GT' and Numero='00000001'")));
		assertEquals("38", row("Select Sum(QuantExiste) from ProdutosExistencias Where Codigo='P003' and Armazem='V1'")[0]);
	}

	@Test
	public void consumidorFinalSemMoradaFicaDesconhecido() throws Exception {
		AppDriver app = menu(false);
		linha(documento(app, "Consumidor final", "FT-Fatura"), "P001", "2").click("Terminar").click("Fechar o documento");
		// Local is cleared and the transport data is shown, so only an unload address is typed for
		// a client with no address.
		app.type(R.id.frmFacturaCli1_Ins_Fecha_txtLocal, "").check("Ver dados de transporte");
		app.type(R.id.frmFacturaCli1_Ins_Fecha_txtDescarga_Morada, "Mercado Municipal").click("Continuar").activity(frmFacturaCli0.class);
		// The empty address and locality are saved as Desconhecido, and the country is PT.
		assertEquals("Desconhecido Desconhecido PT", String.join(" ", row("Select Morada, Local, Pais from MovCliente Where Tipo='FT' and Numero='00000001'")));
	}

	@Test
	public void linhaSemQuantidadeRecusada() throws Exception {
		AppDriver app = menu(false);
		// Lançar runs with no quantity entered.
		documento(app, "Café Central", "FT-Fatura").click("Adicionar").typeEnter(R.id.frmFacturaCli1_Ins_txtProduto, "P001").click("Lançar");
		assertTrue(app.texts(), app.texts().contains("Não pode fazer lançamentos com quantidade zero!"));
		// The refused line writes no MovProduto row.
		assertEquals(null, row("Select * from MovProduto Where Tipo='FT' and Codigo='P001'"));
	}

	@Test
	public void clienteAcimaDoLimiteDeDebitoRecusado() throws Exception {
		AppDriver app = menu(false);
		// Mercearia Braga is over its 50,00 debit limit, so Lançamentos shows the error and the
		// app stays on the first screen.
		cliente(app.click("Faturação"), "Mercearia Braga").click("FT-Fatura").click("Lançamentos");
		assertTrue(app.texts(), app.texts().contains("O cliente 0000000002 ultrapassa o seu limite de débito (50,00)!"));
		app.activity(frmFacturaCli0.class);
	}

	@Test
	public void semChavesDeAssinaturaODocumentoNaoFecha() throws Exception {
		// No chavesAssinatura here. The signature cannot be made, no header row is written, and
		// the lines stay unclosed (Fechado N).
		AppDriver app = BackOfficeFixture.partilhado().menuComDados();
		linha(documento(app, "Café Central", "FT-Fatura"), "P001", "2");
		fecha(app);
		assertTrue(app.texts(), app.texts().contains("Não foi possível gerar a assinatura do documento!"));
		assertEquals(null, row("Select * from MovCliente Where Tipo='FT' and Numero='00000001'"));
		assertEquals("N", row("Select Fechado from MovProduto Where Tipo='FT' and Codigo='P001'")[0]);
	}

	@Test
	public void reembolsoVoltaEmCaixa() throws Exception {
		AppDriver app = menu(false);
		app.click("Reembolso VOLTA").click("Forma de Pagamento - Clique para selecionar").click("Numerário");
		// The value typed as 3 is saved as 0.3 in a PV cash row. The PV counter in TabTipoMov
		// moves to 00000001.
		app.enterValue(R.id.evalValor, "3").click("Gravar");
		assertEquals("PV 00000001 NU 0.3 P+ Reembolso de Depósito (VOLTA)", String.join(" ",
				row("Select Tipo, Numero, PagaComo, ValorTotal, Afecta, Observa from MovCaixa Where Tipo='PV'")));
		assertEquals("00000001", row("Select UltNumero from TabTipoMov Where Codigo='PV'")[0]);
	}

	@Test
	public void documentoDeixadoEmAbertoERetomado() throws Exception {
		AppDriver app = menu(false);
		linha(documento(app, "Café Central", "FT-Fatura"), "P004", "3");
		// A document left open gets no number: its lines keep an empty Numero, which joins as the
		// leading space, and Fechado stays N.
		app.click("Terminar").click("Deixar o documento em aberto").activity(frmFacturaCli0.class);
		assertEquals(" N", String.join(" ", row("Select Numero, Fechado from MovProduto Where Tipo='FT' and Codigo='P004'")));
		// Resuming it through Docs. em aberto brings its lines back, and closing then gives them
		// number 00000001.
		app.click("Docs. em aberto").click("Café Central").click("Selecionar");
		assertTrue(app.texts(), app.texts().contains("Bolacha sortida 500 g"));
		fecha(app).activity(frmFacturaCli0.class);
		assertEquals("00000001 S", String.join(" ", row("Select Numero, Fechado from MovProduto Where Tipo='FT' and Codigo='P004'")));
		assertEquals("7.12", row("Select TotalDoc from MovCliente Where Tipo='FT' and Numero='00000001'")[0]);
	}

	@Test
	public void importaLinhasDeDocumentoAnterior() throws Exception {
		AppDriver app = menu(false);
		linha(linha(documento(app, "Café Central", "FT-Fatura"), "P003", "2"), "P001", "6");
		fecha(app);
		// both lines found show in the list inside the scroll view and are ticked there
		documento(app, "Café Central", "FT-Fatura").click("Importar docs").click("Pesquisar");
		app.click("Café moído 250 g").click("Água mineral 1,5 L").click("Processar");
		app.click("OK").activity(frmFacturaCli1.class);
		assertTrue(app.texts(), app.texts().contains("Café moído 250 g") && app.texts().contains("Água mineral 1,5 L"));
		fecha(app);
		// The imported lines keep their quantities: 2 of P003 at 6.4 and 6 of P001, for a total of
		// 9.64 on invoice 00000002.
		assertEquals("2 6.4 S", String.join(" ", row("Select QuantNormal, ValorIliq, Fechado from MovProduto Where Tipo='FT' and Numero='00000002' and Codigo='P003'")));
		assertEquals("6 S", String.join(" ", row("Select QuantNormal, Fechado from MovProduto Where Tipo='FT' and Numero='00000002' and Codigo='P001'")));
		assertEquals("9.64", row("Select TotalDoc from MovCliente Where Tipo='FT' and Numero='00000002'")[0]);
	}

	@Test
	public void segundaViaImpressa() throws Exception {
		AppDriver app = menu(false);
		linha(documento(app, "Café Central", "FT-Fatura"), "P001", "6");
		// Fechar dismisses what is shown after closing, so the main menu buttons can be reached.
		fecha(app).click("Fechar");
		String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);
		// Reprinting from 2ª Vias marks the paper as Segunda Via, which is checked alongside the
		// number and total.
		app.click("2ª Vias").click("00000001").click("Imprimir").click("Continuar");
		String papel = impresso(app);
		assertTrue(papel, papel.contains("Segunda Via") && papel.contains("FT " + ano + "/00000001") && papel.contains("TOTAL GERAL 2,86"));
	}

	@Test
	public void documentoAnuladoComMotivo() throws Exception {
		AppDriver app = menu(false);
		linha(documento(app, "Café Central", "FT-Fatura"), "P001", "6");
		fecha(app).click("Fechar");
		app.click("2ª Vias").click("00000001").click("Eliminar");
		assertTrue(app.texts(), app.texts().contains("Confirma a anulação do documento?"));
		// The cancellation needs a reason, which is saved in Estado_Motivo.
		app.type(R.id.dlgalertdelete_txtMotivoDel, "Cliente desistiu").click("Confirmar");
		assertEquals("A Cliente desistiu", String.join(" ", row("Select Estado, Estado_Motivo from MovCliente Where Tipo='FT' and Numero='00000001'")));
		assertEquals("A", row("Select Estado from MovProduto Where Tipo='FT' and Numero='00000001'")[0]);
		// Stock of P001 returns to 120 once the sale is cancelled, and the cancelled document can
		// no longer be printed.
		assertEquals("120", row("Select Sum(QuantExiste) from ProdutosExistencias Where Codigo='P001' and Armazem='V1'")[0]);
		app.click("Imprimir");
		assertTrue(app.texts(), app.texts().contains("Não pode imprimir documentos anulados!"));
	}

	@Test
	public void vendaTouch() throws Exception {
		AppDriver app = menu(false);
		app.menu("Manutenção de Empresas").longClick("Empresa: Distribuidora Demo, Lda").click("Alterar Config. Empresa");
		// With Importar imagens ticked, the touch screens show product pictures, which toca needs
		// to find its CT_ImageButton.
		app.click("Importar imagens").click("Gravar").back();
		escolhe(app.click("Faturação Touch").click("Cliente"), "Café Central").click("FR - Fatura-recibo").click("Produtos");
		// Two taps on P001 make a line of 2: 2 × 0.45 = 0.90, plus 0.05 of IVA, gives 0.95.
		toca(toca(app, "P001"), "P001").backKey();
		assertTrue(app.texts(), app.texts().contains("Água mineral 1,5 L\n2,00\n0,450\n0,95\nTotal do documento:\n0,95"));
		app.click("Fechar Doc.").click("Continuar").activity(frmFacturaTouch_0.class);
		String ano = Funcoes.string_getCurrentDateAMD().substring(0, 4);
		// The touch flow confirms with a toast and returns to frmFacturaTouch_0, then leaves an FR
		// paid in cash.
		assertEquals("Documento FR 00000001/" + ano + " gerado.", app.toast());
		assertEquals("0.95 0.9 0.05", String.join(" ", row("Select TotalDoc, Valor, Iva from MovCliente Where Tipo='FR' and Numero='00000001'")));
		assertEquals("2 0.45 0.9 S", String.join(" ", row("Select QuantNormal, Preco, ValorIliq, Fechado from MovProduto Where Tipo='FR' and Numero='00000001'")));
		assertEquals("NU 0.95", String.join(" ", row("Select PagaComo, ValorTotal from MovCaixa Where Tipo='FR' and Numero='00000001'")));
	}

	@Test
	public void loteSemDataDeValidadeAceite() throws Exception {
		AppDriver app = menu(false);
		// P003 is put under lot control, all its stock is set to lot L2407, and expired lots are
		// refused.
		sql("Update Produtos Set Lote=1 Where Codigo='P003'", "Update ProdutosExistencias Set Lote='L2407' Where Codigo='P003'",
				"Update UtilConfGeral Set NaoPermiteLanLoteExpirado=1");
		// The options are read again when the menu comes back, so the new setting applies to the
		// next document.
		app.menu("Manutenção de Empresas").back(); // the menu reads the user's options again
		// a lot without a TabLotes row has no validity date
		documento(app, "Café Central", "FT-Fatura").click("Adicionar").type(R.id.frmFacturaCli1_Ins_txtProduto, "P003")
				.clickId(R.id.frmFacturaCli1_Ins_butVerProduto).clickRow("L2407");
		app.enterValue(R.id.evalValor, "2").click("Lançar").click("Voltar");
		assertEquals("2 L2407", String.join(" ", row("Select QuantNormal, Lote from MovProduto Where Tipo='FT' and Codigo='P003'")));
	}

	@Test
	public void voltarNaEdicaoDaLinhaTouchRepoeALinha() throws Exception {
		AppDriver app = menu(false);
		// P001 gets two lots: its existing stock as L2407, plus 10 new units as L2408.
		sql("Update Produtos Set Lote=1, FormulaLote=3 Where Codigo='P001'", "Update ProdutosExistencias Set Lote='L2407' Where Codigo='P001'",
				"Insert into ProdutosExistencias (Armazem, Codigo, Localizacao, Lote, Estacao, Sexo, Referencia, Modelo, Cor, Tamanho, Comprimento, Fornece,"
						+ " QuantIni, QuantExiste) values ('V1', 'P001', '0', 'L2408', '', '', '', '', '', '', '', '', 10, 10)");
		app.menu("Manutenção de Empresas").longClick("Empresa: Distribuidora Demo, Lda").click("Alterar Config. Empresa");
		app.click("Importar imagens").click("Gravar").back();
		escolhe(app.click("Faturação Touch").click("Cliente"), "Café Central").click("FR - Fatura-recibo").click("Produtos");
		// The tap and the choice of L2407 make a line of 1.
		toca(app, "P001").clickRow("L2407");
		// the chosen line's edit dialog: another lot, another quantity, then the back key
		app.clickId(R.id.butProdSel).clickRow("L2408").enterValue(R.id.evalValor, "3").back().backKey();
		assertEquals("1 L2407", String.join(" ", row("Select QuantNormal, Lote from MovProduto Where Tipo='FR' and Codigo='P001'")));
	}
}
