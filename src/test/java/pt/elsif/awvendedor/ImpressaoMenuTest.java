/*
 * Drives the main menu's printing jobs and checks what each one writes, once with the PDF model
 * and once with the Bluetooth ESC/POS model. For PDF, the text is pulled from the document handed
 * to a viewer; for Bluetooth, it is read from the printed file. The helpers comRelatorioAtrib and
 * comGuiaGlobal build the needed data against the shared back-office fixture and leave the app on
 * the screen whose print button the test presses next. Tests of one job differ only in the model
 * they pass and in the texts they expect.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main menu's printing jobs on both printer models. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImpressaoMenuTest {
	@Test
	public void testeQRCodeEmPdf() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.PDF);
		app.menu("Teste Impressão QRCode");
		// The PDF writes each QR field as a readable line, while the Bluetooth test below finds
		// the raw "[QR:" payload with fields joined by "*".
		Impressoras.contem(Impressoras.pdf(app), "Conteúdo representado pelo QR-Code", "A:123456789", "G:FT A/1", "O:123.00", "ATCUD 1234567");
	}

	@Test
	public void testeQRCodeNaImpressoraBluetooth() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.BLUETOOTH);
		app.menu("Teste Impressão QRCode");
		Impressoras.contem(Impressoras.impresso(), "Conteúdo representado pelo QR-Code", "[QR:A:123456789*B:999999990", "ATCUD 1234567");
	}

	/**
	 * ATRIB is the line both outputs of the report must hold: the first receipt of the current
	 * year pointing at the invoice with the 50,00 it tried to assign. BOTAO is the menu entry that
	 * offers the report while it is pending.
	 */
	private static final String ATRIB = "RC " + Documentos.ANO + "/00000001 -> FT 2024/7 (50,00)", BOTAO = "Imprimir relatório de passagem de atribuições incompletas";

	/**
	 * A receipt of 50,00 pays Café Central's FT 2024/7, which meanwhile was paid at the office down to 20,00: the send
	 * alerts that the back office could not complete the assignment, and the menu offers its report.
	 */
	private static AppDriver comRelatorioAtrib(String modelo) throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = Impressoras.comModelo(modelo);
		Documentos.recibo(app, "Café Central", "50");
		app.back();
		// The statement is run twice: first to leave a balance of 20 so the 50 receipt cannot be
		// assigned in full, then in the finally block to put back 123. The restore keeps other
		// tests that share the fixture on the original balance even when the send throws.
		String ft = "Update MovCliente Set SaldoDoc=? Where Tipo='FT' and Numero='7' and Ano='2024'";
		SincronizacaoTest.loja(bo, ft, 20);
		try {
			SincronizacaoTest.envia(bo, app, true);
		} finally {
			SincronizacaoTest.loja(bo, ft, 123);
		}
		Impressoras.contem(app.texts(), "Foram registadas falhas na transferência de atribuições de recibos.");
		// The alert must be dismissed before the menu entry can be clicked.
		return app.click("OK").click(BOTAO);
	}

	@Test
	public void relatorioDeAtribuicoesIncompletasEmPdf() throws Exception {
		AppDriver app = comRelatorioAtrib(Impressoras.PDF);
		Impressoras.contem(Impressoras.pdf(app), "Relatório de Transferência de Atribuições Incompletas", ATRIB);
	}

	@Test
	public void relatorioDeAtribuicoesIncompletasNaImpressoraBluetooth() throws Exception {
		AppDriver app = comRelatorioAtrib(Impressoras.BLUETOOTH);
		// On this model the heading is checked without accents, the form the Bluetooth printout
		// carries.
		Impressoras.contem(Impressoras.impresso(), "Relatorio de Transferencia", ATRIB);
		// A later send with a new sale and no failures clears the pending report, so the menu no
		// longer shows BOTAO.
		SincronizacaoTest.venda(app, "P002", 1);
		SincronizacaoTest.envia(BackOfficeFixture.partilhado(), app, true);
		assertTrue(app.texts(), app.texts().startsWith("Envio dos Dados\nEnvio dos dados concluído.") && !app.texts().contains("Foram registadas falhas"));
		app.click("OK");
		assertFalse(app.texts(), app.texts().contains(BOTAO));
	}

	@Test
	public void guiaManualRegistadaComoUltimaGuia() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.PDF);
		app.menu("Guia Manual");
		// The manual guide becomes the last guide, but the global guide print then refuses,
		// because that guide exists only as a number and not as a document on the device.
		app.type(R.id.txtGuiaTipo, "GT").type(R.id.txtGuiaAno, "2026").type(R.id.txtGuiaNumero, "15").type(R.id.txtGuiaRegAt, "AT2026X15");
		app.click("Gravar");
		Impressoras.contem(app.texts(), "Guia de Transporte : GT 2026/15 Registo AT: AT2026X15");
		app.menu("Impressão da Guia Global");
		Impressoras.contem(app.texts(), "A Impressão da guia não é possível por a mesma não se encontrar no equipamento ou se encontrar no estado anulado!");
	}

	/** After a sale, the stock top-up behind the licence check: the back office issues the global guide GT of what was sold. */
	private static AppDriver comGuiaGlobal(String modelo) throws Exception {
		BackOfficeFixture bo = BackOfficeFixture.partilhado();
		AppDriver app = Impressoras.comModelo(modelo);
		// The invoice for 3 of P004 gives the top-up something to replenish. licencaAceite passes
		// the licence screen so the import runs, and the back office returns a GT whose number
		// becomes LastGuiaNum.
		Documentos.grava(app, "F", "FT", "0000000001", "P004", 3);
		app.menu("Efetuar Reforço de Stock").click("OK");
		bo.licencaAceite(app, "ImportarDadosServidorReforco").click("Importar");
		Impressoras.contem(app.texts(), "Guia de Transporte : GT " + Documentos.ANO + "/" + MainMod.config_ExportVendedores.LastGuiaNum);
		return app.menu("Impressão da Guia Global");
	}

	@Test
	public void guiaGlobalEmPdf() throws Exception {
		AppDriver app = comGuiaGlobal(Impressoras.PDF).click("Original").click("Continuar");
		Impressoras.contem(Impressoras.pdf(app), "Original", "Guia de transporte", "GT " + Documentos.ANO + "/" + MainMod.config_ExportVendedores.LastGuiaNum,
				"P004", "Bolacha sortida 500 g", "3,00", "Zona Industrial, Lote 4 4000-001 Porto", "ATCUD:");
	}

	/** The guide's printout (the product as the model prints it) with its loading place and, at its end, its QR code holding its ATCUD, and the ATCUD. */
	private static void guiaGlobalImpressa(String modelo, String produto) throws Exception {
		comGuiaGlobal(modelo).click("Original").click("Continuar");
		String impresso = Impressoras.impresso(), num = MainMod.config_ExportVendedores.LastGuiaNum;
		Impressoras.contem(impresso, "Original", "GT " + Documentos.ANO + "/" + num, produto, "3,00", "4000-001 Porto", "Descarga");
		// "Carga:?" accepts the loading label with or without a colon, so the same check fits both
		// printer layouts.
		assertTrue(impresso, Pattern.compile("Carga:?\\s+Zona Industrial, Lote").matcher(impresso).find());
		// The group captures the QR payload's H field (word characters, a hyphen, then the guide
		// number), and \1 requires the printout to end with "ATCUD:" followed by that same value.
		// For example, with num "3" and H "X9-3", the last line must read "ATCUD:X9-3".
		assertTrue(impresso, Pattern.compile("\\[QR:A:500000000\\*[^\\]]*\\*H:(\\w+-" + num + ")\\*[^\\]]*\\]\\s*ATCUD:\\1\\s*$").matcher(impresso).find());
	}

	@Test
	public void guiaGlobalNaImpressoraBluetooth() throws Exception {
		guiaGlobalImpressa(Impressoras.BLUETOOTH, "Bolacha sortida 500 g");
	}

	@Test
	public void guiaGlobalNaImpressoraSunmi58mm() throws Exception {
		// The 58 mm layout cuts the product description to its first 14 characters.
		guiaGlobalImpressa("Sunmi V2 58mm", "Bolacha sortid");
	}
}
