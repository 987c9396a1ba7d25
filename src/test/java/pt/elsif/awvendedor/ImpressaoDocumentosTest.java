/*
 * Checks that invoices, orders and receipts come out on the PDF and Bluetooth printer models, both
 * on saving and when printed again from their lists. Helpers from Impressoras, Documentos,
 * EncomendasTest and FaturacaoTest set the printer model and the ticked boxes, then save a
 * document. The printed text is compared with the document's number, client, lines and total, as
 * read back through Documentos.
 */
package pt.elsif.awvendedor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Invoices, orders and receipts printed on both printer models when they are saved (the invoice on
 * the Bluetooth printer: FaturacaoTest), and each one again from its list (2ª Vias, Encomendas, Recibos).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImpressaoDocumentosTest {
	/**
	 * All numbers checked here use this year, taken from Documentos.
	 */
	private static final String ANO = Documentos.ANO;

	@Test
	public void faturaImpressaAoGravarEmPdf() throws Exception {
		// The PDF model and the Imprimir faturas box are chosen before the invoice is made.
		AppDriver app = Impressoras.comModelo(Impressoras.PDF, "Imprimir faturas");
		BackOfficeFixture.chavesAssinatura(app.activity());
		// The keys are installed first, because closing the invoice needs a signature before
		// anything can print.
		FaturacaoTest.fecha(FaturacaoTest.linha(FaturacaoTest.documento(app, "Café Central", "FT-Fatura"), "P004", "3"));
		Impressoras.contem(Impressoras.pdf(app), "Original", "Café Central", "FT " + ANO + "/00000001", "P004", "Bolacha sortida 500 g", "3,00",
				Documentos.total(app, "MovCliente", "FT", "00000001"));
	}

	private static AppDriver encomendaGravada(String modelo) throws Exception {
		AppDriver app = Impressoras.comModelo(modelo, "Imprimir encomendas");
		BackOfficeFixture.chavesAssinatura(app.activity());
		// The order is closed through EncomendasTest and the app should be back on frmEncomendas,
		// its list screen. Orders are numbered with ten digits.
		EncomendasTest.fecha(EncomendasTest.encomenda(app.click("Encomendas"), "Restaurante Lisboa", "P003", "4")).activity(frmEncomendas.class);
		return app;
	}

	@Test
	public void encomendaImpressaAoGravarEmPdf() throws Exception {
		AppDriver app = encomendaGravada(Impressoras.PDF);
		Impressoras.contem(Impressoras.pdf(app), "Original", "Restaurante Lisboa", "EN " + ANO + "/0000000001", "Café moído 250 g", "4,00",
				Documentos.total(app, "MovEnc", "EN", "0000000001"));
	}

	@Test
	public void encomendaImpressaAoGravarNaImpressoraBluetooth() throws Exception {
		AppDriver app = encomendaGravada(Impressoras.BLUETOOTH);
		// The Bluetooth text is matched without accents ("Cafe moido"), while the PDF matches keep
		// them.
		Impressoras.contem(Impressoras.impresso(), "Original", "Restaurante Lisboa", "EN " + ANO + "/0000000001", "Cafe moido 250 g", "4,00",
				Documentos.total(app, "MovEnc", "EN", "0000000001"));
	}

	private static AppDriver segundaVia(String modelo) throws Exception {
		AppDriver app = Impressoras.comModelo(modelo, "2ª Vias");
		String n = Documentos.grava(app, "F", "FT", "0000000001", "P004", 3);
		// The saved document is opened by the number that grava returns, and 2ª Via is picked
		// before Continuar.
		app.click("2ª Vias").click(n).click("Imprimir").click("2ª Via").click("Continuar");
		return app;
	}

	@Test
	public void faturaReimpressaEmPdf() throws Exception {
		AppDriver app = segundaVia(Impressoras.PDF);
		Impressoras.contem(Impressoras.pdf(app), "Segunda Via", "Café Central", "FT " + ANO + "/00000001", "P004", "Bolacha sortida 500 g", "3,00",
				Documentos.total(app, "MovCliente", "FT", "00000001"));
	}

	@Test
	public void faturaReimpressaNaImpressoraBluetooth() throws Exception {
		AppDriver app = segundaVia(Impressoras.BLUETOOTH);
		// The total is matched together with the spaces printed in front of it on the Bluetooth
		// paper.
		Impressoras.contem(Impressoras.impresso(), "Segunda Via", "Cafe Central", "FT " + ANO + "/00000001", "Bolacha sortida 500 g", "3,00",
				"TOTAL GERAL         " + Documentos.total(app, "MovCliente", "FT", "00000001"));
	}

	private static AppDriver encomenda2Via(String modelo) throws Exception {
		AppDriver app = Impressoras.comModelo(modelo, "Encomendas");
		// The number returned by grava is the one clicked in the Encomendas list.
		String n = Documentos.grava(app, "E", "EN", "0000000003", "P003", 4);
		app.click("Encomendas").click(n).click("Imprimir").click("2ª Via").click("Continuar");
		return app;
	}

	@Test
	public void encomendaReimpressaEmPdf() throws Exception {
		AppDriver app = encomenda2Via(Impressoras.PDF);
		Impressoras.contem(Impressoras.pdf(app), "Segunda Via", "Restaurante Lisboa", "EN " + ANO + "/0000000001", "P003", "Café moído 250 g", "4,00",
				Documentos.total(app, "MovEnc", "EN", "0000000001"));
	}

	@Test
	public void encomendaReimpressaNaImpressoraBluetooth() throws Exception {
		AppDriver app = encomenda2Via(Impressoras.BLUETOOTH);
		Impressoras.contem(Impressoras.impresso(), "Segunda Via", "Restaurante Lisboa", "EN " + ANO + "/0000000001", "Cafe moido 250 g", "4,00",
				Documentos.total(app, "MovEnc", "EN", "0000000001"));
	}

	/** A receipt of Café Central's open invoices (one of them today's) saved in Recibos; marcas: the boxes ticked in the configuration. */
	private static AppDriver recibo(String modelo, String... marcas) throws Exception {
		// The marcas are passed on to Impressoras.comModelo.
		AppDriver app = Impressoras.comModelo(modelo, marcas);
		Documentos.grava(app, "F", "FT", "0000000001", "P004", 3);
		// The open invoice total is shown with a decimal comma and is passed with a point, so
		// "10,25" becomes "10.25".
		Documentos.recibo(app, "Café Central", Documentos.total(app, "MovCliente", "FT", "00000001").replace(',', '.'));
		app.activity(frmRecibos.class);
		return app;
	}

	@Test
	public void reciboImpressoAoGravarEmPdf() throws Exception {
		AppDriver app = recibo(Impressoras.PDF, "Recibos", "Imprimir recibos");
		String t = Documentos.total(app, "MovCliente", "RC", "00000001");
		// The receipt's own total is what the "Recebemos de V. Exas." sentence states.
		Impressoras.contem(Impressoras.pdf(app), "Original", "Cafe Central", "RC " + ANO + "/00000001", "Recebemos de V. Exas. o valor de " + t, Documentos.pago(app, "00000001"));
	}

	@Test
	public void reciboImpressoAoGravarNaImpressoraBluetooth() throws Exception {
		AppDriver app = recibo(Impressoras.BLUETOOTH, "Recibos", "Imprimir recibos");
		Impressoras.contem(Impressoras.impresso(), "Cafe Central", "RC " + ANO + "/00000001", Documentos.pago(app, "00000001"), Documentos.total(app, "MovCliente", "RC", "00000001"));
	}

	@Test
	public void reciboReimpressoEmPdf() throws Exception {
		AppDriver app = recibo(Impressoras.PDF, "Recibos");
		// Without Imprimir recibos, saving sends no share chooser out of the app, so any PDF here
		// comes only from the reprint.
		assertTrue(app.externos.stream().noneMatch(i -> "android.intent.action.CHOOSER".equals(i.getAction())));
		app.click("00000001").click("Imprimir").click("2ª Via").click("Continuar");
		Impressoras.contem(Impressoras.pdf(app), "Segunda Via", "Cafe Central", "RC " + ANO + "/00000001", Documentos.pago(app, "00000001"), Documentos.total(app, "MovCliente", "RC", "00000001"));
	}

	@Test
	public void reciboReimpressoNaImpressoraBluetooth() throws Exception {
		AppDriver app = recibo(Impressoras.BLUETOOTH, "Recibos");
		// Without Imprimir recibos, the file from Impressoras.talao() is absent before the
		// reprint.
		assertTrue(!Impressoras.talao().exists());
		app.click("00000001").click("Imprimir").click("2ª Via").click("Continuar");
		Impressoras.contem(Impressoras.impresso(), "Segunda Via", "Cafe Central", "RC " + ANO + "/00000001", Documentos.pago(app, "00000001"), Documentos.total(app, "MovCliente", "RC", "00000001"));
	}
}
