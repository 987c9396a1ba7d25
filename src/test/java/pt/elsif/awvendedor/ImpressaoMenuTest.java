package pt.elsif.awvendedor;

import static org.junit.Assert.assertTrue;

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
	private static void contem(String impresso, String... textos) {
		for (String t : textos) assertTrue("'" + t + "' not in:\n" + impresso, impresso.contains(t));
	}

	@Test
	public void testeQRCodeEmPdf() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.PDF);
		app.menu("Teste Impressão QRCode");
		contem(Impressoras.pdf(app), "Conteúdo representado pelo QR-Code", "A:123456789", "G:FT A/1", "O:123.00", "ATCUD 1234567");
	}

	@Test
	public void testeQRCodeNaImpressoraBluetooth() throws Exception {
		AppDriver app = Impressoras.comModelo(Impressoras.BLUETOOTH);
		app.menu("Teste Impressão QRCode");
		contem(Impressoras.impresso(), "Conteúdo representado pelo QR-Code", "[QR:A:123456789*B:999999990", "ATCUD 1234567");
	}
}
